/*
 * Holds one payment order parsed from JSON, together with the raw string it came from. create
 * always returns an instance. Status stays at its default of -1 when the input is empty, is not a
 * JSON object, or has no status key. Order fields are read only when status is 0. The setters for
 * subject, body, goods, virtual and autobuy are private, so only create fills those fields.
 */
package com.pridarel.pay;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderBean
{
    //订单状态
    private int status = -1;
    // 订单信息
    private String msg;
    //商家订单号
    private String orderid;
    //支付通道
    private String type;
    //支付金额
    private int money;
    //充值数量
    private int virtual;
    //购买数量
    private int autobuy;
    //商品标题
    private String subject;
    //商品描述
    private String body;
    //回调地址
    private String notifyUrl;
    //商品
    private String goods;
    //额外数据
    private Object extraData;

    //原始数据
    private String originJsonStr;

    /**
     * Returns the constructor argument unchanged, whether or not it parsed.
     */
    public String getOriginJsonStr()
    {
        return originJsonStr;
    }

    public int getAutobuy()
    {
        return autobuy;
    }

    public String getBody()
    {
        return body;
    }

    /**
     * When filled by create, this is the JSONObject under the key ext. Otherwise it is whatever
     * setExtraData stored, or null.
     */
    public Object getExtraData()
    {
        return extraData;
    }

    public int getMoney()
    {
        return money;
    }

    public String getMsg()
    {
        return msg;
    }

    /**
     * create fills this from the JSON key callbackurl.
     */
    public String getNotifyUrl()
    {
        return notifyUrl;
    }

    public String getOrderid()
    {
        return orderid;
    }

    public int getStatus()
    {
        return status;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getType()
    {
        return type;
    }

    public int getVirtual()
    {
        return virtual;
    }

    public String getGoods()
    {
        return goods;
    }

    private void setAutobuy(int autobuy)
    {
        this.autobuy = autobuy;
    }

    private void setBody(String body)
    {
        this.body = body;
    }

    public void setExtraData(Object extraData)
    {
        this.extraData = extraData;
    }

    public void setMoney(int money)
    {
        this.money = money;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public void setNotifyUrl(String notifyUrl)
    {
        this.notifyUrl = notifyUrl;
    }

    public void setOrderid(String orderid)
    {
        this.orderid = orderid;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    private void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    private void setVirtual(int virtual)
    {
        this.virtual = virtual;
    }

    private void setGoods(String goods)
    {
        this.goods = goods;
    }

    /**
     * For optional keys, an absent key gives an empty string instead of null. After a status-0
     * parse, subject, body, notifyUrl, goods and msg are therefore never null.
     */
    private static String getStringVal(JSONObject obj, String name) throws JSONException {
        return obj.has(name) ? obj.getString(name) : "";
    }
    /**
     * The result leaves out goods and originJsonStr.
     */
    @Override
    public String toString()
    {
        return "OrderBean{" + "autobuy=" + autobuy + ", body='" + body + '\'' + ", extraData="
            + extraData + ", money=" + money + ", msg='" + msg + '\'' + ", notifyUrl='" + notifyUrl + '\''
            + ", orderid='" + orderid + '\'' + ", status=" + status + ", subject='" + subject + '\'' + ", type='" + type
            + '\'' + ", virtual=" + virtual + '}';
    }

    public static OrderBean create(String json_str)
    {
        OrderBean pb = new OrderBean(json_str);
        try {
            if (!TextUtils.isEmpty(json_str)) {
                JSONObject jso = new JSONObject(json_str);
                // An empty object, or one without status, leaves status at -1 and every other
                // field unset.
                if (jso.length() != 0 && jso.has("status")) {
                    pb.setStatus(jso.getInt("status"));
                    pb.setMsg(getStringVal(jso, "msg"));
                    // Only status 0 carries an order, and any other status keeps just status and
                    // msg. orderid, type, money, virtual and autobuy are required and throw
                    // JSONException when missing. The exception ends the parse, and the fields
                    // read before it are kept. For example, a status-0 object without virtual
                    // keeps orderid, type and money but not autobuy.
                    if (pb.status == 0) {
                        pb.setOrderid(jso.getString("orderid"));
                        pb.setType(jso.getString("type"));
                        pb.setMoney(jso.getInt("money"));
                        pb.setVirtual(jso.getInt("virtual"));
                        pb.setAutobuy(jso.getInt("autobuy"));
                        pb.setSubject(getStringVal(jso, "subject"));
                        pb.setBody(getStringVal(jso, "body"));
                        pb.setNotifyUrl(getStringVal(jso, "callbackurl"));
                        pb.setGoods(getStringVal(jso, "goods"));
                        // ext must hold a JSON object; any other value makes getJSONObject throw
                        // and stops the parse.
                        if (jso.has("ext")) {
                            pb.setExtraData(jso.getJSONObject("ext"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Both the raw input and the exception message are logged, so the bad payload can be
            // seen in logcat.
            final String error = String.format("订单解析失败:%1$s", e.getMessage());
            Log.e("OrderBean", json_str);
            Log.e("OrderBean", error);
        }
        // The bean is returned even after an error, so callers must check getStatus instead of
        // testing for null.
        return pb;
    }

    public OrderBean(String originJson) {
        this.originJsonStr = originJson;
    }
}
