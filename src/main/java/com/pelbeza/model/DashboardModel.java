/*
 * Carries dashboard counts, bed totals, money figures and banner data; Lombok @Data generates the
 * accessors, and nothing here computes or checks values.
 */
package com.pelbeza.model;

import lombok.Data;

/**
 * The type Dashboard model.
 */
@Data
public class DashboardModel {
    private int inmates;
    private int checkIns;
    private int payments;
    private int issues;

    private int availableBeds;
    private int totalBeds;

    private double rentCollected;
    private double totalRent;
    private double lastMonthExpenses;
    private double todayExpenses;
    private double thisMonthExpenses;

    private double lastMonthProfit;
    private double thisMonthProfit;
    private double ytdProfit;

    private BannerData bannerData;
    /**
     * Lombok generates isFcmPresent() and setFcmPresent() for this field.
     */
    private boolean isFcmPresent;
}
