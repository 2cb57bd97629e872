package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's payment SDK (a billing service that no registry serves): no payment can be
 * made, so every payment ends unpaid with "6001", the status of a payment the user left.
 */
public class PayTask
{
	public PayTask(Activity activity)
	{
	}
	
	public Map<String, String> payV2(String orderInfo, boolean showLoading)
	{
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", "6001");
		return result;
	}
}
