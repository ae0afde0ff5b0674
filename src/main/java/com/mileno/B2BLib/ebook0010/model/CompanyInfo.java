/*
 * Holds one company row in four fields, and its extra getters and setters only read or write those
 * same fields under other names. Equality and hashing both use the code alone, so two instances
 * with the same code but different names or logos count as one company in a set or map.
 */
package com.mileno.B2BLib.ebook0010.model;

/**
 * A member company (the company_info table). One value under several names: companyCode = code =
 * domain; companyName = name; companyLogo = logo = logoFileName; companyLoption = loption =
 * loginType. Two companies are the same when their codes are.
 */
public class CompanyInfo {

	private long id;
	private String companyCode;
	private String companyName;
	private String companyLogo;
	private String companyLoption;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getCompanyCode() { return companyCode; }
	public void setCompanyCode(String companyCode) { this.companyCode = companyCode; }
	public void setCode(String code) { this.companyCode = code; }
	public String getDomain() { return companyCode; }
	public String getCompanyName() { return companyName; }
	public void setCompanyName(String companyName) { this.companyName = companyName; }
	public String getName() { return companyName; }
	public void setName(String name) { this.companyName = name; }
	public String getCompanyLogo() { return companyLogo; }
	public void setCompanyLogo(String companyLogo) { this.companyLogo = companyLogo; }
	public void setLogo(String logo) { this.companyLogo = logo; }
	public String getLogoFileName() { return companyLogo; }
	public String getCompanyLoption() { return companyLoption; }
	public void setCompanyLoption(String companyLoption) { this.companyLoption = companyLoption; }
	public void setLoption(String loption) { this.companyLoption = loption; }
	public String getLoginType() { return companyLoption; }

	@Override
	public boolean equals(Object o) {
		// String.valueOf turns a null code into the text "null", so two companies without a code
		// compare equal instead of throwing.
		return o instanceof CompanyInfo && String.valueOf(companyCode).equals(String.valueOf(((CompanyInfo) o).companyCode));
	}

	@Override
	public int hashCode() {
		// Hashes the same String.valueOf form that equals compares, so equal companies, including
		// those without a code, always share a hash code.
		return String.valueOf(companyCode).hashCode();
	}
}
