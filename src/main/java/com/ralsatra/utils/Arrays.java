/*
 * Converts string arrays element by element into int or double arrays of the same length, with a
 * main that prints one converted element.
 */
package com.ralsatra.utils;

public class Arrays {

	/**
	 * string数组转int数组
	 */
	public static int[] stringToInt(String[] arrs){
		int[] intArray = new int[arrs.length];
		for(int i = 0; i<arrs.length;i++){
			// A non-numeric entry such as "1.5" makes parseInt throw NumberFormatException, so
			// nothing is returned.
			intArray[i] = Integer.parseInt(arrs[i]);
		}
		
		return intArray;
	}
	
	/**
	 * string数组转Double数组
	 */
	public static double[] stringToDouble(String[] arrs){
		double[] doubleArray = new double[arrs.length];
        for(int i = 0; i<arrs.length;i++){
        	doubleArray[i] = Double.parseDouble(arrs[i]);
		}
	
		
		return doubleArray;
	}
	
	
	public static void main(String[] args) {
		String a[] = {"1","2","3"};
		System.out.println(Arrays.stringToDouble(a)[2]);
		
	}
}
