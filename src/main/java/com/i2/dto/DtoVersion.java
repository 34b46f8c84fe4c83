package com.i2.dto;

public class DtoVersion {
	/**
	 * A compile-time constant, so classes reading it keep the old value until recompiled.
	 */
	public final static String DTO_VERSION = "9.1.2-2509021622";
}
