/*
 * Plain holder pairing an amount with a class count. The id can be set but not read back.
 */
package com.zenritia.wind.entity;

/**
 * 充值产品：金额及可获得的课时
 */
public class ChargeLimit {

	private int id;
	private int classes;
	private double amount;

	public void setId(int id) {
		this.id = id;
	}

	public int getClasses() {
		return classes;
	}

	public void setClasses(int classes) {
		this.classes = classes;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
