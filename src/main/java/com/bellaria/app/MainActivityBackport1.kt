/*
 * Declares MainActivityBackport1, an empty class with no members.
 */
package com.bellaria.app

class MainActivityBackport1
