package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiRelay220VResetStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_relay220v_reset_step3)
