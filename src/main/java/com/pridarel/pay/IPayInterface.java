package com.pridarel.pay;

/**
 * A payment channel. Implementations are created reflectively by PayApi, so each needs a public
 * no-argument constructor.
 */
public interface IPayInterface
{
    /**
     * 获取支付方式
     */
    String getType();

    /**
     * 支付渠道配置
     *
     * @param cfg json参数串
     */
    void initCfg(String cfg);

    /**
     * 发起支付
     *
     * @param order 订单信息
     */
    void doPayReq(OrderBean order);

    /**
     * 支付结果，回传给PayApi
     *
     * @param payType 支付类型
     * @param errCode 结果码
     */
    void onPayResult(String payType, int errCode);
}
