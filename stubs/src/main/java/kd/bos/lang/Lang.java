/* Stand-in for the platform: the languages a request can carry; toString() is the locale id. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
