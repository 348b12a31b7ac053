/*
 * A plain mutable bean of string fields shared by several lists; each screen sets only the fields
 * it needs and the rest stay null. Here, BillItemAdapter shows label and value, and
 * OperatorAdapter shows name, number and logo. CommissionAdapter2 matches API entries by id,
 * addresses a saved row by rechargeId and keeps the chosen APIs in api1 to api5. Nothing is parsed
 * or checked, so amounts and codes stay exactly as set.
 */
package com.mobile.androidapprecharge;

public class BillItem {

    private String id;
    private String itemId;
    /**
     * Sent as the Id parameter when CommissionAdapter2 saves a row, while the id field is what its
     * API lookup compares.
     */
    private String rechargeId;
    private String packageId;
    private String title;
    private String name;
    /**
     * label and value form one row of BillItemAdapter: left text and right text.
     */
    private String label;
    private String value;
    /**
     * An image location handed straight to Picasso by OperatorAdapter.
     */
    private String logo;
    private String operatorCode;
    private String operatorName;
    /**
     * The number shown under the name in OperatorAdapter's cells.
     */
    private String number;
    private String serviceName;
    private String amount;
    private String amount2;
    private String charge;
    private String chargeType;
    private String yourProfit;
    /**
     * api1 to api5 hold API ids. CommissionAdapter2 maps each one to a spinner position through
     * its API list and writes the chosen ids back after a save.
     */
    private String api1;
    private String api2;
    private String api3;
    private String api4;
    private String api5;

    /**
     * CommissionAdapter2.apiIndex calls equals on this value, so items in its API list need a
     * non-null id.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getRechargeId() {
        return rechargeId;
    }

    public void setRechargeId(String rechargeId) {
        this.rechargeId = rechargeId;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount2() {
        return amount2;
    }

    public void setAmount2(String amount2) {
        this.amount2 = amount2;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getChargeType() {
        return chargeType;
    }

    public void setChargeType(String chargeType) {
        this.chargeType = chargeType;
    }

    public String getYourProfit() {
        return yourProfit;
    }

    public void setYourProfit(String yourProfit) {
        this.yourProfit = yourProfit;
    }

    public String getApi1() {
        return api1;
    }

    public void setApi1(String api1) {
        this.api1 = api1;
    }

    public String getApi2() {
        return api2;
    }

    public void setApi2(String api2) {
        this.api2 = api2;
    }

    public String getApi3() {
        return api3;
    }

    public void setApi3(String api3) {
        this.api3 = api3;
    }

    public String getApi4() {
        return api4;
    }

    public void setApi4(String api4) {
        this.api4 = api4;
    }

    public String getApi5() {
        return api5;
    }

    public void setApi5(String api5) {
        this.api5 = api5;
    }

}
