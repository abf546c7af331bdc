/*
 * Adds two ints and returns the boxed sum, so add(2, 3) gives 5.
 */
package org.norrenia.calculate.loader;

public class Test {
	public static Integer add(int a, int b) {
    	return a + b;
    }
}
