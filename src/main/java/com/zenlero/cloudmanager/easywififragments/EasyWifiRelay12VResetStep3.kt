package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiRelay12VResetStep3 : EasyWifiInfoStepAbstract(R.layout.easywifi_relay12v_reset_step3, true)
