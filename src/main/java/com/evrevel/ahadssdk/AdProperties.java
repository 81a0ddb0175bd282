/*
 * Holds the optional targeting details that AHInterstitial and AHWidgetAdView pass on to
 * AdRequester. It is a plain mutable bean with no validation, so unset fields stay null, or 0 for
 * income and age. The three enums give fixed choices for gender, education and ethnicity, each
 * with a None value.
 */
package com.evrevel.ahadssdk;

import java.util.Date;

public class AdProperties {
	
	private GenderType gender;
	private String location;
	private String postalCode;
	private String areaCode;
	private String appType;
	private Date dateOfBirth;
	private int income;
	private EducationType education;
	private EthnicityType ethnicity;
	private int age;
	private String interests;
	
	public static enum GenderType{
		Male,
		Female,
		None
	}
	
	public static enum EducationType{
		Bachelors_Degree,
		Masters_Degree,
		Doctoral_Degree,
		HighScool,
		InSchool,
		SomeCollege,
		Other,
		None
	}
	
	public static enum EthnicityType{
		Asian,
		Black,
		Hispanic,
		Mixed,
		NativeAmerican,
		White,
		None,
		Other
	}
	
	public GenderType getGenderType(){
		return gender;
	}
	
	public void setGenderType(GenderType genderType){
		gender=genderType;
	}
	
	/**
	 * The three parts are joined with hyphens, for example "A", "B", "C" gives "A-B-C". By string
	 * concatenation a null part appears as the text "null".
	 */
	public void setLocationWithCityStateCountry(String city, String state, String country){
		location=city+"-"+state+"-"+country;
	}
	
	public String getLocationWithCityStateCountry(){
		return location;
	}
	
	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	
	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}
	
	public void setDateOfBirth(Date dateOfBirth){
		this.dateOfBirth=dateOfBirth;
	}

	public int getIncome() {
		return income;
	}

	public void setIncome(int income) {
		this.income = income;
	}
	
	public EducationType getEducation() {
		return education;
	}

	public void setEducation(EducationType education) {
		this.education = education;
	}
	
	public EthnicityType getEthnicity() {
		return ethnicity;
	}

	public void setEthnicity(EthnicityType ethnicity) {
		this.ethnicity = ethnicity;
	}
	
	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getInterests() {
		return interests;
	}

	public void setInterests(String interests) {
		this.interests = interests;
	}
}
