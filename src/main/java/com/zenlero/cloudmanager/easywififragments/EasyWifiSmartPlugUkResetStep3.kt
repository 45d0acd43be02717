package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartPlugUkResetStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_smart_plug_uk_reset_step3)
