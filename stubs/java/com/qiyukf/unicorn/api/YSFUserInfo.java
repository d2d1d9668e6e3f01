// Stand-in for the Qiyu customer-service SDK's YSFUserInfo: the user info given to Unicorn.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
}
