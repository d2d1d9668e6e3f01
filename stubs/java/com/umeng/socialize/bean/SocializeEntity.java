// Stand-in for the umeng share SDK's SocializeEntity: the (empty) record handed to a share listener.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
