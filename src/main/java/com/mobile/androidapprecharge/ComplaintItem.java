/*
 * A mutable bean for one transaction or complaint row, read by the adapters through getters. Every
 * field is a String, so amounts, balances and dates stay exactly as set, and nothing here parses
 * or checks them.
 */
package com.mobile.androidapprecharge;

public class ComplaintItem {

    private String id;
    private String name;
    private String title;
    private String logo;
    private String service;
    private String operator;
    private String number;
    private String cost;
    private String amount;
    private String closingBal;
    private String status;
    /**
     * The commission amount, which getCommAmt and getCommission both return.
     */
    private String commAmt;
    private String date;
    private String operatorRef;
    private String dispute;
    /**
     * Shown as "API: ..." by AdminTransactionAdapter.
     */
    private String api;
    /**
     * disputeType, disputeDate and solvedDate are shown by ComplaintGridAdapter, the two dates
     * after the fixed labels "Complaint Date: " and "Solved Date: ".
     */
    private String disputeType;
    private String disputeDate;
    private String solvedDate;
    /**
     * complainMsg, complainReply and complainText only have setters, so nothing in this class
     * reads them back.
     */
    private String complainMsg;
    private String complainReply;
    private String complainText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getClosingBal() {
        return closingBal;
    }

    public void setClosingBal(String closingBal) {
        this.closingBal = closingBal;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCommAmt() {
        return commAmt;
    }

    public void setCommAmt(String commAmt) {
        this.commAmt = commAmt;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOperatorRef() {
        return operatorRef;
    }

    public void setOperatorRef(String operatorRef) {
        this.operatorRef = operatorRef;
    }

    public String getDispute() {
        return dispute;
    }

    public void setDispute(String dispute) {
        this.dispute = dispute;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getDisputeType() {
        return disputeType;
    }

    public void setDisputeType(String disputeType) {
        this.disputeType = disputeType;
    }

    public String getDisputeDate() {
        return disputeDate;
    }

    public void setDisputeDate(String disputeDate) {
        this.disputeDate = disputeDate;
    }

    public String getSolvedDate() {
        return solvedDate;
    }

    public void setSolvedDate(String solvedDate) {
        this.solvedDate = solvedDate;
    }

    public void setComplainMsg(String complainMsg) {
        this.complainMsg = complainMsg;
    }

    public void setComplainReply(String complainReply) {
        this.complainReply = complainReply;
    }

    public void setComplainText(String complainText) {
        this.complainText = complainText;
    }

    /**
     * A second name for commAmt; it always returns the same value as getCommAmt.
     */
    public String getCommission() {
        return commAmt;
    }
}
