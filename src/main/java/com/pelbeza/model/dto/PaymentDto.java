/*
 * Carries one payment's amounts, billing months, status, mode, bank details, tax settings and a
 * selection flag between layers as a serializable bean. Identity rests on paymentId alone, since
 * equals and hashCode use only that field. Two instances with different amounts or statuses but
 * the same id therefore count as the same payment in sets and maps. toString lists every field
 * through its getter.
 */
package com.pelbeza.model.dto;

import com.pelbeza.model.PaymentMode;
import com.pelbeza.model.PaymentStatus;
import com.pelbeza.model.PaymentType;

import java.io.Serializable;

public class PaymentDto implements Serializable {
    private Long paymentId;
    private String inmateUuid;
    /**
     * Money fields are primitive doubles, so an unset amount reads 0.0 rather than null. No
     * rounding, sign check or relation between amountToBePaid, amountPaid, amountDue and discount
     * is enforced here.
     */
    private double amountToBePaid;
    private double amountPaid;
    private double amountDue;
    private double discount;
    /**
     * month and toMonth are plain Strings, and any format or ordering between them is left to
     * callers.
     */
    private String month;
    private String toMonth;
    private PaymentStatus status;
    private PaymentMode paymentMode;
    private Long paymentTransactionId;
    private String approvePayment;
    private String paymentDate;
    private String bankName;
    private String refNo;
    private PaymentType paymentType;
    /**
     * selected has no part in equals or hashCode, so toggling it never moves the object within a
     * hash set.
     */
    private boolean selected;
    private String description;
    /**
     * The tax flags and gstPercent are stored independently with no cross-checks, and whatever
     * combination is set is returned as is.
     */
    private boolean doNotCollectTax;
    private boolean gstEnabled;
    private boolean gstInclusive;
    private double gstPercent;

    /**
     * Returns true for the same reference, otherwise for any PaymentDto (subclasses included)
     * whose paymentId equals this one's; null or any other type gives false. The argument's
     * paymentId is the one dereferenced, so it must be non-null; a null id on this side only
     * yields false. For example, ids 5 and 5 compare true, and 5 and 6 compare false.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }else if(obj instanceof PaymentDto) {
            return ((PaymentDto) obj).paymentId.equals(this.paymentId);
        }
        return false;
    }

    public double getAmountDue() {
        return amountDue;
    }

    public double getAmountPaid() {
        return amountPaid;
    }

    public double getAmountToBePaid() {
        return amountToBePaid;
    }

    public String getApprovePayment() {
        return approvePayment;
    }

    public String getBankName() {
        return bankName;
    }

    public String getDescription() {
        return description;
    }

    public double getDiscount() {
        return discount;
    }

    public double getGstPercent() {
        return gstPercent;
    }

    public String getInmateUuid() {
        return inmateUuid;
    }

    public String getMonth() {
        return month;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public Long getPaymentId() {
        return paymentId;
    }

    public PaymentMode getPaymentMode() {
        return paymentMode;
    }

    public Long getPaymentTransactionId() {
        return paymentTransactionId;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public String getRefNo() {
        return refNo;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public String getToMonth() {
        return toMonth;
    }

    /**
     * Hashes only paymentId, matching equals so that equal payments share a bucket. paymentId must
     * be non-null here. Changing it while the object is in a HashSet or is a HashMap key leaves
     * the object filed under the old hash.
     */
    @Override
    public int hashCode() {
        return this.paymentId.hashCode();
    }

    public boolean isDoNotCollectTax() {
        return doNotCollectTax;
    }

    public boolean isGstEnabled() {
        return gstEnabled;
    }

    public boolean isGstInclusive() {
        return gstInclusive;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAmountDue(double amountDue) {
        this.amountDue = amountDue;
    }

    public void setAmountPaid(double amountPaid) {
        this.amountPaid = amountPaid;
    }

    public void setAmountToBePaid(double amountToBePaid) {
        this.amountToBePaid = amountToBePaid;
    }

    public void setApprovePayment(String approvePayment) {
        this.approvePayment = approvePayment;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setDoNotCollectTax(boolean doNotCollectTax) {
        this.doNotCollectTax = doNotCollectTax;
    }

    public void setGstEnabled(boolean gstEnabled) {
        this.gstEnabled = gstEnabled;
    }

    public void setGstInclusive(boolean gstInclusive) {
        this.gstInclusive = gstInclusive;
    }

    public void setGstPercent(double gstPercent) {
        this.gstPercent = gstPercent;
    }

    public void setInmateUuid(String inmateUuid) {
        this.inmateUuid = inmateUuid;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }

    public void setPaymentMode(PaymentMode paymentMode) {
        this.paymentMode = paymentMode;
    }

    public void setPaymentTransactionId(Long paymentTransactionId) {
        this.paymentTransactionId = paymentTransactionId;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStatus(PaymentStatus status) {
        this.status = status;
    }

    public void setToMonth(String toMonth) {
        this.toMonth = toMonth;
    }

    /**
     * Builds the text through the getters rather than the fields, so an overriding getter in a
     * subclass changes the output. Unset object fields print as the text null, and selected comes
     * last.
     */
    @Override
    public String toString() {
        return "PaymentDto(paymentId=" + this.getPaymentId() + ", inmateUuid=" + this.getInmateUuid() + ", amountToBePaid=" + this.getAmountToBePaid() + ", amountPaid=" + this.getAmountPaid() + ", amountDue=" + this.getAmountDue() + ", discount=" + this.getDiscount() + ", month=" + this.getMonth() + ", toMonth=" + this.getToMonth() + ", status=" + this.getStatus() + ", paymentMode=" + this.getPaymentMode() + ", paymentTransactionId=" + this.getPaymentTransactionId() + ", approvePayment=" + this.getApprovePayment() + ", paymentDate=" + this.getPaymentDate() + ", bankName=" + this.getBankName() + ", refNo=" + this.getRefNo() + ", paymentType=" + this.getPaymentType() + ", description=" + this.getDescription() + ", doNotCollectTax=" + this.isDoNotCollectTax() + ", gstEnabled=" + this.isGstEnabled() + ", gstInclusive=" + this.isGstInclusive() + ", gstPercent=" + this.getGstPercent() + ", selected=" + this.isSelected() + ")";
    }
    
}
