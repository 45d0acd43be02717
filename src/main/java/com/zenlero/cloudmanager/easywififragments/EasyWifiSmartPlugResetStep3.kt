package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartPlugResetStep3 : EasyWifiInfoStepAbstract(R.layout.easywifi_smart_plug_reset_step3, true)
