/*
 * Serializable carrier for one check-in record: identifiers, dates held as strings, charged and
 * paid amounts, and rent-collection settings. Values go in and out only through plain getters and
 * setters, with no validation and no derived values. Every field is a String, a boxed number or a
 * boolean, so default Java serialization handles the whole object without extra code. This class
 * computes no balances from the charged and paid amounts.
 */
package com.pelbeza.model.dto;

import java.io.Serializable;

public class CheckInDetailsDto implements Serializable{
	private Long id;
	/**
	 * Boxed, so an unset advance stays null rather than 0.0, and callers must check for null
	 * before unboxing it.
	 */
	private Double advance;
	/**
	 * Kept as a raw string: nothing here checks its format or its order against the checkout date.
	 */
	private String checkInDate;
	/**
	 * Three string identifiers declared on one line, each with its own getter and setter below.
	 */
	private String biometricId, pgUuid, inmateUuid;
	private String bedInfo;
	/**
	 * Stored separately from bedInfo, and no setter keeps the two consistent.
	 */
	private Long bedId;
	private String checkoutDate;
	/**
	 * Charged amounts, with their paid counterparts held in separate nullable fields below.
	 */
	private Double rent, maintenance;
	private Double advancePaid;
	/**
	 * Each paid field is set on its own, and no setter updates any other field.
	 */
	private Double rentPaid;
	private Double maintenancePaid;
	private String comments;
	/**
	 * Nullable, and no range is enforced, so zero or negative counts are stored as given.
	 */
	private Integer daysWeeksCount;
	/**
	 * Primitive flags start as false on a new instance, unlike the boxed fields, which start as
	 * null.
	 */
	private boolean collectFullMonthRent, doNotCollectTax;
	/**
	 * No range check: any Integer, including null, is accepted.
	 */
	private Integer rentCollectionDay;
	/**
	 * Free-form string, with no set of allowed values checked here.
	 */
	private String rentCollectionFrequency;
	private Integer sharingType;

	public Double getAdvance ( ) {
		return advance;
	}
	public Double getAdvancePaid ( ) {
		return advancePaid;
	}
	public Long getBedId () {
		return bedId;
	}
	public String getBedInfo(){
		return bedInfo;
	}
	public String getBiometricId() {
		return biometricId;
	}
	public String getCheckInDate ( ) {
		return checkInDate;
	}
	public String getCheckoutDate () {
		return checkoutDate;
	}
	public String getComments ( ) {
		return comments;
	}
	public Integer getDaysWeeksCount() {
		return daysWeeksCount;
	}	
	public Long getId ( ) {
		return id;
	}
	public String getInmateUuid() {
		return inmateUuid;
	}
	public Double getMaintenance(){
		return maintenance;
	}
	public Double getMaintenancePaid ( ){
		return maintenancePaid;
	}	
	public String getPgUuid() {
		return pgUuid;
	}

	public Double getRent ( ) {
		return rent;
	}
	public Integer getRentCollectionDay() {
		return rentCollectionDay;
	}
	public String getRentCollectionFrequency(){
		return rentCollectionFrequency;
	}
	public Double getRentPaid ( ) {
		return rentPaid;
	}
	public Integer getSharingType() {
		return sharingType;
	}
	/**
	 * Uses the is prefix because the field is a primitive boolean, which JavaBeans introspection
	 * recognises as the property getter.
	 */
	public boolean isCollectFullMonthRent(){
		return collectFullMonthRent;
	}
	public boolean isDoNotCollectTax ( ) {
		return doNotCollectTax;
	}
	public void setAdvance(Double advance) {
		this.advance = advance;
	}
	public void setAdvancePaid(Double advancePaid) {
		this.advancePaid = advancePaid;
	}
	public void setBedId(Long bedId) {
		this.bedId = bedId;
	}
	public void setBedInfo(String bedInfo) {
		this.bedInfo = bedInfo;
	}
	public void setBiometricId(String biometricId) {
		this.biometricId = biometricId;
	}
	public void setCheckInDate(String checkInDate) {
		this.checkInDate = checkInDate;
	}
	public void setCheckoutDate(String checkoutDate) {
		this.checkoutDate = checkoutDate;
	}
	/**
	 * Takes a primitive, so passing a null Boolean throws NullPointerException when it is unboxed
	 * at the call site.
	 */
	public void setCollectFullMonthRent(boolean collectFullMonthRent) {
		this.collectFullMonthRent = collectFullMonthRent;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public void setDaysWeeksCount(Integer daysWeeksCount) {
		this.daysWeeksCount = daysWeeksCount;
	}
	public void setDoNotCollectTax(boolean doNotCollectTax) {
		this.doNotCollectTax = doNotCollectTax;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setInmateUuid(String inmateUuid) {
		this.inmateUuid = inmateUuid;
	}
	public void setMaintenance(Double maintenance) {
		this.maintenance = maintenance;
	}
	public void setMaintenancePaid(Double maintenancePaid) {
		this.maintenancePaid = maintenancePaid;
	}
	public void setPgUuid(String pgUuid) {
		this.pgUuid = pgUuid;
	}
	public void setRent(Double rent) {
		this.rent = rent;
	}
	public void setRentCollectionDay(Integer rentCollectionDay) {
		this.rentCollectionDay = rentCollectionDay;
	}
	public void setRentCollectionFrequency(String rentCollectionFrequency) {
		this.rentCollectionFrequency = rentCollectionFrequency;
	}
	public void setRentPaid(Double rentPaid) {
		this.rentPaid = rentPaid;
	}
	public void setSharingType(Integer sharingType) {
		this.sharingType = sharingType;
	}
}
