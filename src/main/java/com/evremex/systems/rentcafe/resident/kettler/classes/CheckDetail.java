package com.evremex.systems.rentcafe.resident.kettler.classes;

import org.json.JSONObject;

/**
 * One check: the fields recognised on a scan or entered by the resident, or an earlier deposit
 * from the portal. String getters never return null.
 */
public class CheckDetail {
    private String mMICR = "";
    private String mCheckNo = "";
    private String mTransitNo = "";
    private String mAccountNo = "";
    private double mDepositAmount = 0;
    /**
     * Recognition confidence of the amount, 0 to 1000.
     */
    private int mAmountProb = 0;
    private String mDateReceived = "";
    private String mFrontImagePath = "";
    private String mBackImagePath = "";

    public CheckDetail() {
    }

    /**
     * Fills the check from the portal's JSON. Missing keys keep the defaults above.
     */
    public CheckDetail(JSONObject json) {
        mMICR = json.optString("MICR");
        mCheckNo = json.optString("checkNo");
        mTransitNo = json.optString("transitNo");
        mAccountNo = json.optString("accountNo");
        mDepositAmount = json.optDouble("depositAmount", 0);
        mAmountProb = json.optInt("amountProb", 0);
        mDateReceived = json.optString("dateReceived");
        mFrontImagePath = json.optString("frontImagePath");
        mBackImagePath = json.optString("backImagePath");
    }

    private static String notNull(String value) {
        return value != null ? value : "";
    }

    public String getMICR() {
        return mMICR;
    }

    public void setMICR(String micr) {
        mMICR = notNull(micr);
    }

    public String getCheckNo() {
        return mCheckNo;
    }

    public void setCheckNo(String checkNo) {
        mCheckNo = notNull(checkNo);
    }

    public String getTransitNo() {
        return mTransitNo;
    }

    public void setTransitNo(String transitNo) {
        mTransitNo = notNull(transitNo);
    }

    public String getAccountNo() {
        return mAccountNo;
    }

    public void setAccountNo(String accountNo) {
        mAccountNo = notNull(accountNo);
    }

    public double getDepositAmount() {
        return mDepositAmount;
    }

    public void setDepositAmount(double depositAmount) {
        mDepositAmount = depositAmount;
    }

    public int getAmountProb() {
        return mAmountProb;
    }

    public String getDateReceived() {
        return mDateReceived;
    }

    public void setDateReceived(String dateReceived) {
        mDateReceived = notNull(dateReceived);
    }

    /**
     * CheckScanStepTwoFragment.newInstance passes this on as the front image itself
     * (URL-encoded base64).
     */
    public String getFrontImagePath() {
        return mFrontImagePath;
    }

    public void setFrontImagePath(String frontImagePath) {
        mFrontImagePath = notNull(frontImagePath);
    }

    public String getBackImagePath() {
        return mBackImagePath;
    }

    public void setBackImagePath(String backImagePath) {
        mBackImagePath = notNull(backImagePath);
    }
}
