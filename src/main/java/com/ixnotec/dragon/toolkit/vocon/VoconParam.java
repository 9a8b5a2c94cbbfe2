package com.ixnotec.dragon.toolkit.vocon;

/**
 * A recognizer parameter: its native id, its kind (ParamSpecs.Boolean.FALSE for a front-end
 * parameter, TRUE for a context parameter) and its native name. Used as a map key.
 */
public final class VoconParam {

    /**
     * Boxed for hashing. Together with type it forms the key, and name is not part of it.
     */
    public final Integer id;

    public final int type;

    public final String name;

    VoconParam(int id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: params with the same id and type but different names are the same
        // map key.
        return 31 * id.hashCode() + type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof VoconParam))
            return false;
        VoconParam other = (VoconParam) obj;
        return id.equals(other.id) && (type == other.type);
    }

    @Override
    public String toString() {
        // Returns only the native name, so two params that are not equal can print the same text.
        return name;
    }
}
