// Stand-in for the Qiyu customer-service SDK's YSFOptions: its settings (none are used here).
package com.qiyukf.unicorn.api;

public class YSFOptions {
}
