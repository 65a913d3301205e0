/*
 * Holds a success flag, an error code and an error message, each with a getter and setter;
 * StoreResp, TokenResp and TopicsResp extend it, each adding the fields its reply carries.
 */
package com.aliyun.drc.client.impl;

/**
 * The fields every cluster manager reply carries.
 */
public class CmResp {

    private boolean isSuccess;
    private int errCode;
    private String errMsg;

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
