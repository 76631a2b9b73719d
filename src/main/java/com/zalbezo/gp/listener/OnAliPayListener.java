package com.zalbezo.gp.listener;

/**
 * Kept by EyouSDK.setOnAliPayListener; no payment path reports to it.
 */
public interface OnAliPayListener {
}
