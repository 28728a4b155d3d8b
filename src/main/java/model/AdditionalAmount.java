package model;

import org.json.JSONArray;

import lombok.Data;

/**
 * One payment's additional amounts (legacy API): the inmate's name and mobile, the payment and its
 * month, and the amounts as the server's JSON array.
 */
@Data
public class AdditionalAmount {
    private String name;
    private String mobile;
    private String paymentId;
    private String paymentMonth;
    private JSONArray additionalAmounts;
}
