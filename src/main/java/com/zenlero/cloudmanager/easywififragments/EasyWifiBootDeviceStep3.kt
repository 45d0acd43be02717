package com.zenlero.cloudmanager.easywififragments

import com.zenlero.cloudmanager.R

class EasyWifiBootDeviceStep3 : EasyWifiInfoStepAbstract(R.layout.easywifi_boot_device_step3)
