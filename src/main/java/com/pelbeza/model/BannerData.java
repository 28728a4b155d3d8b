/*
 * Lombok @Data holder describing a banner or dialog: texts, colour, images, button actions and
 * display type.
 */
package com.pelbeza.model;

import java.util.List;

import lombok.Data;

@Data
public class BannerData {
	private String title;
	private String subTitle;
	private String bannerText;
	private String positiveButtonText;
	private String negativeButtonText;
	private String bannerBackgroundColor;
	private boolean cancellable;
	private List<String> imageUrls;
	private BannerAction positiveButtonAction;
	private BannerAction negativeButtonAction;
	private BannerType type;
}
