package com.ibm.mce.sdk.job;

public abstract class MceSdkOneTimeJob extends MceSdkJob {
}
