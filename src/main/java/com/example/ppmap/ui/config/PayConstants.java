package com.example.ppmap.ui.config;

/**
 * 支付配置
 */
public class PayConstants {

    // 查询支付方式（payinfo）时的渠道类型
    public static final String payChannel = "android";
}
