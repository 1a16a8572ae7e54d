// Stand-in for the host's stored multi-language value, as the ORM loads it.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
