package com.pridarel.login;

/**
 * Implementations are created reflectively, so each needs a public no-argument constructor.
 */
public interface ILoginInterface
{
    /**
     * 获取登录方式
     *
     * @return 登陆方式标识
     */
    String getType();

    /**
     * 开始进行登录操作
     *
     * @param cfg json参数串，用于适配各个地方对登录参数上的不同需求
     */
    void doLoginReq(String cfg);
}
