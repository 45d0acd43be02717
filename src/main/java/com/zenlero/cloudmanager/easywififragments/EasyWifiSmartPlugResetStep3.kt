package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartPlugResetStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_smart_plug_reset_step3)
