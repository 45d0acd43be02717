package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiRelay12VResetStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_relay12v_reset_step3)
