package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiSmartMeterResetStep3 : EasyWifiTuyaResetStepAbstract(R.layout.easywifi_smart_meter_reset_step3)
