package com.ralnotor.troposphere.ads;

public interface AdLoadListener {

    void onAdLoadFail();

    void onAdLoadSuccess();
}
