/*
 * Empty model class with no fields or methods.
 */
package com.sylerix.cathelper.model;

public class AdList {
}
