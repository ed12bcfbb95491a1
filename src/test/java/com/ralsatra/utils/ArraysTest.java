/*
 * Checks that Arrays converts string arrays to int and double arrays element by element, in order,
 * and throws NumberFormatException on an unparsable element.
 */
package com.ralsatra.utils;

import org.junit.Test;

import static org.junit.Assert.*;

public class ArraysTest {

    @Test
    public void convertsEveryElementInOrder() {
        assertArrayEquals(new int[]{3, -1}, Arrays.stringToInt(new String[]{"3", "-1"}));
        assertArrayEquals(new double[]{2.5, 1}, Arrays.stringToDouble(new String[]{"2.5", "1"}), 0);
    }

    @Test(expected = NumberFormatException.class)
    public void badElementThrows() {
        Arrays.stringToInt(new String[]{"1", "x"});
    }
}
