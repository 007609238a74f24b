package com.renletro.foundation.utils;

public class NumberUtil
{
	/**
	 * 按指定精度四舍五入计算结果
	 * @param original double
	 * @param digit int
	 * @return double
	 */
	public static double toFixed(double original, int digit){
		double pow=Math.pow(10, digit);
		return Math.round(original*pow)/pow;
	}
	
	/**
	 * 按指定精度四舍五入计算结果
	 * @param original float
	 * @param digit int
	 * @return float
	 */
	public static float toFixed(float original, int digit){
		float pow=(float) Math.pow(10, digit);
		return Math.round(original * pow) / pow;
	}

	public static void main(String[] args) throws Exception{
		System.out.println(toFixed(10.2351, 2));
	}

}
