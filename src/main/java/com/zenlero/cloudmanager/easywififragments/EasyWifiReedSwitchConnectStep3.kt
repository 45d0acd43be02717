package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiReedSwitchConnectStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_reed_switch_connect_step3)
