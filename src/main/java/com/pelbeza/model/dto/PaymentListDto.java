/*
 * Holds one row of a payment list: the payment fields also found in PaymentDto, without its tax
 * flags, plus inmateName, mobile, checkInDate, bedInfo, rent and a selection flag. Equality and
 * hashing depend only on paymentId, so rows in a list or set are matched by payment regardless of
 * the other columns. Getters and setters copy nothing and check nothing. toString prints every
 * field via its getter.
 */
package com.pelbeza.model.dto;

import com.pelbeza.model.PaymentMode;
import com.pelbeza.model.PaymentStatus;
import com.pelbeza.model.PaymentType;

import java.io.Serializable;

public class PaymentListDto implements Serializable {
    private Long paymentId;
    private String inmateUuid;
    /**
     * Amounts are primitive doubles that default to 0.0, while rent is a boxed Double that reads
     * null until set.
     */
    private double amountToBePaid;
    private double amountPaid;
    private double amountDue;
    private double discount;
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
    private String description;
    private String inmateName;
    private String mobile;
    /**
     * checkInDate and bedInfo are free Strings, and nothing here parses or formats them.
     */
    private String checkInDate;
    private String bedInfo;
    private Double rent;
    /**
     * selected is left out of equals and hashCode, so marking a row selected does not change which
     * set entry it matches.
     */
    private boolean selected;
    
    /**
     * Same reference gives true; otherwise only a PaymentListDto or subclass with an equal
     * paymentId matches, so a PaymentDto with the same id never equals a row. Rows with ids 7 and
     * 7 are equal however much their amounts differ. The argument's paymentId is dereferenced, so
     * it must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }else if(obj instanceof PaymentListDto) {
            return ((PaymentListDto) obj).paymentId.equals(this.paymentId);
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

    public String getBedInfo() {
        return bedInfo;
    }

    public String getCheckInDate() {
        return checkInDate;
    }

    public String getDescription() {
        return description;
    }

    public double getDiscount() {
        return discount;
    }

    public String getInmateName() {
        return inmateName;
    }

    public String getInmateUuid() {
        return inmateUuid;
    }

    public String getMobile() {
        return mobile;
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

    public Double getRent() {
        return rent;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public String getToMonth() {
        return toMonth;
    }

    /**
     * Returns paymentId's hash so that rows equal under equals share a bucket. A null paymentId
     * makes this throw NullPointerException, so ids must be set before rows enter a hashed
     * collection and must not change while they are there.
     */
    @Override
    public int hashCode() {
        return this.paymentId.hashCode();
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

    public void setBedInfo(String bedInfo) {
        this.bedInfo = bedInfo;
    }

    public void setCheckInDate(String checkInDate) {
        this.checkInDate = checkInDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setInmateName(String inmateName) {
        this.inmateName = inmateName;
    }

    public void setInmateUuid(String inmateUuid) {
        this.inmateUuid = inmateUuid;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    /**
     * Changing the id alters both equality and the hash code, so reassign it only while the row is
     * outside any hash-based collection.
     */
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

    /**
     * Accepts null, which toString then prints as the text null.
     */
    public void setRent(Double rent) {
        this.rent = rent;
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
     * Reads each value through its getter and prints selected last, after rent.
     */
    @Override
    public String toString() {
        return "PaymentListDto(paymentId=" + this.getPaymentId() + ", inmateUuid=" + this.getInmateUuid() + ", amountToBePaid=" + this.getAmountToBePaid() + ", amountPaid=" + this.getAmountPaid() + ", amountDue=" + this.getAmountDue() + ", discount=" + this.getDiscount() + ", month=" + this.getMonth() + ", toMonth=" + this.getToMonth() + ", status=" + this.getStatus() + ", paymentMode=" + this.getPaymentMode() + ", paymentTransactionId=" + this.getPaymentTransactionId() + ", approvePayment=" + this.getApprovePayment() + ", paymentDate=" + this.getPaymentDate() + ", bankName=" + this.getBankName() + ", refNo=" + this.getRefNo() + ", paymentType=" + this.getPaymentType() + ", description=" + this.getDescription() + ", inmateName=" + this.getInmateName() + ", mobile=" + this.getMobile() + ", checkInDate=" + this.getCheckInDate() + ", bedInfo=" + this.getBedInfo() + ", rent=" + this.getRent() + ", selected=" + this.isSelected() + ")";
    }
    
}
