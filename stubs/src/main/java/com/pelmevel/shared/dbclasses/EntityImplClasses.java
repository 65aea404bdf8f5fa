// Stand-in for the host platform: finds the project's entity classes by the names the platform's configuration gives them.
package com.pelmevel.shared.dbclasses;

final class EntityImplClasses {

    private EntityImplClasses() {
    }

    static Class find(String className) {
        try {
            return Class.forName(className, false, EntityImplClasses.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
