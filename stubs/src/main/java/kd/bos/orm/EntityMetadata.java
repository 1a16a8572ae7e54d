// Stand-in for the host's metadata service: entity types read from entities.json and stub-entities.json.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;

/**
 * Unlike the host, whose entity types come from its designed metadata, this stub builds them only
 * from the two classpath JSON files, and an entity named in the second file replaces one of the
 * same name from the first.
 */
public class EntityMetadata {

    private static final Map<String, MainEntityType> TYPES = load();

    public static MainEntityType getType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new KDBizException("unknown entity: " + entity);
        }
        return type;
    }

    public static Map<String, MainEntityType> getTypes() {
        return Collections.unmodifiableMap(TYPES);
    }

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> types = new LinkedHashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            for (String file : new String[]{"entities.json", "stub-entities.json"}) {
                URL resource = EntityMetadata.class.getClassLoader().getResource(file);
                if (resource == null) {
                    continue;
                }
                try (InputStream in = resource.openStream()) {
                    Iterator<Map.Entry<String, JsonNode>> entities = mapper.readTree(in).fields();
                    while (entities.hasNext()) {
                        Map.Entry<String, JsonNode> entity = entities.next();
                        String keyType = entity.getValue().path("key").asText("long");
                        MainEntityType type = new MainEntityType(entity.getKey(), keyType);
                        type.addProperty(new DynamicProperty("id", keyType, null, null, null));
                        addFields(type, entity.getValue().path("fields"));
                        types.put(entity.getKey(), type);
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException("entity metadata unreadable: " + e.getMessage());
        }
        return types;
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        Iterator<Map.Entry<String, JsonNode>> iterator = fields.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> field = iterator.next();
            type.addProperty(toProperty(type.getName(), field.getKey(), field.getValue()));
        }
    }

    private static DynamicProperty toProperty(String owner, String name, JsonNode spec) {
        if (spec.has("entry")) {
            DynamicObjectType itemType = new DynamicObjectType(owner + "." + name, "long");
            itemType.addProperty(new DynamicProperty("id", "long", null, null, null));
            addFields(itemType, spec.get("entry"));
            return new DynamicProperty(name, "entry", null, itemType, null);
        }
        if (spec.has("combo")) {
            Map<String, LocaleString> items = new LinkedHashMap<>();
            Iterator<Map.Entry<String, JsonNode>> iterator = spec.get("combo").fields();
            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> item = iterator.next();
                LocaleString itemName = new LocaleString();
                item.getValue().fields().forEachRemaining(lang -> itemName.put(lang.getKey(), lang.getValue().asText()));
                items.put(item.getKey(), itemName);
            }
            return new DynamicProperty(name, "combo", null, null, items);
        }
        String[] parts = spec.asText().split(":");
        if ("ref".equals(parts[0]) && "bos_org".equals(parts[1])) {
            return new OrgProp(name, parts[1], parts.length > 2 ? parts[2] : null);
        }
        if ("mulref".equals(parts[0])) {
            DynamicObjectType itemType = new DynamicObjectType(owner + "." + name, null);
            itemType.addProperty(new DynamicProperty("fbasedataid", "ref", parts[1], null, null));
            return new DynamicProperty(name, "mulref", parts[1], itemType, null);
        }
        return new DynamicProperty(name, parts[0], parts.length > 1 ? parts[1] : null, null, null);
    }
}
