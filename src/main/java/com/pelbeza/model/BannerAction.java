/*
 * Actions a banner button can trigger: close or renew licence.
 */
package com.pelbeza.model;

public enum BannerAction {
	CLOSE,
	RENEW_LICENCE;
}
