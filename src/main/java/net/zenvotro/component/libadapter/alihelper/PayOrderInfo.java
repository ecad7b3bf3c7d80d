package net.zenvotro.component.libadapter.alihelper;

/**
 * 支付宝订单信息
 */
public class PayOrderInfo {
    // 合作者身份ID
    public String partner;
    // 卖家支付宝帐户
    public String seller;
    // 商户订单号
    public String orderNo;
    // 商品名称
    public String subject;
    // 商品详情
    public String body;
    // 金额
    public String totalFee;
    // 服务器异步通知地址
    public String notifyUrl;
    // 商户私钥
    public String privateKey;
    // 支付宝公钥
    public String publicKey;
}
