package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSetAPModeStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_set_ap_mode_step3)
