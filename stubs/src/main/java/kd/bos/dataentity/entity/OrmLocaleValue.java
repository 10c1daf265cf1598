/* Stand-in for the platform: the ORM's multi-language value type; the module only tests for it. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public abstract class OrmLocaleValue extends HashMap<String, Object> implements ILocaleString {
}
