package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartPlugUkResetStep3 : EasyWifiInfoStepAbstract(R.layout.easywifi_smart_plug_uk_reset_step3, true)
