/*
 * Whether banner data is shown as a dialog or a banner.
 */
package com.pelbeza.model;

public enum BannerType {
	DIALOG,
	BANNER;
}
