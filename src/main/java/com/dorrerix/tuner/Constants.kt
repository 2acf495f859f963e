package com.dorrerix.tuner

/**
 * 常量统一管理点
 */
object Constants {

    //用户服务协议
    const val H5_USER_AGREEMENT = "https://docs.example/s/user-agreement"

    //隐私保护协议
    const val H5_PRIVACY_AGREEMENT = "https://docs.example/s/privacy-agreement"


    //反馈
    const val H5_FEEDBACK = "https://feedback.example/j/feedback"

}
