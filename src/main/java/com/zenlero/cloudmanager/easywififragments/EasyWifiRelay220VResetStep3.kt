package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiRelay220VResetStep3 : EasyWifiInfoStepAbstract(R.layout.easywifi_relay220v_reset_step3, true)
