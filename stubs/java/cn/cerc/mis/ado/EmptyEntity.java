// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.ado;

/** The entity of a service's part (head or body) that carries no fields. */
public class EmptyEntity extends CustomEntity {
}
