/*
 * A country record with an id and a name, whose setters return the object so calls can be chained.
 */
package ar.gob.drasara.direccion.pais;

public class Pais {
    private String id;
    private String nombre;

    public String getId() {
        return id;
    }

    public Pais setId(String id) {
        this.id = id;
        return this;
    }

    public String getNombre() {
        return nombre;
    }

    public Pais setNombre(String nombre) {
        this.nombre = nombre;
        return this;
    }
}
