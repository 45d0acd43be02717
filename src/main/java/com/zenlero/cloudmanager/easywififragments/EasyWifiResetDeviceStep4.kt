package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiResetDeviceStep4 : EasyWifiInfoStepAbstract(R.layout.easywifi_reset_device_step4)
