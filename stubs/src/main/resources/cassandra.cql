-- The Cassandra tables of the entities the module reads and writes there (created in the keyspace when missing).
-- A column holds the entity column of its name, or the one the table's comment maps to it (ENTITY_COLUMN=column).
-- Keys as the module's queries give them: each names a whole partition key and its clustering columns in order.
CREATE TABLE IF NOT EXISTS yfs_inventory_node_control (
    organization_code text, item_id text, uom text, product_class text, node_control_type text, node_key text,
    inventory_node_control_key text, inv_pic_incorrect_till_date timestamp, start_date timestamp,
    PRIMARY KEY ((organization_code, item_id, uom, product_class), node_control_type, node_key)
);
CREATE TABLE IF NOT EXISTS yfs_item_node_velocity (
    item_id text, uom text, pc text, org_code text, node text, vel_dt timestamp,
    item_node_velocity_key text, inventory_item_key text, quantity_in_max_window double, quantity_in_min_window double,
    PRIMARY KEY ((item_id, uom, pc, org_code), node, vel_dt)
) WITH comment = 'PRODUCT_CLASS=pc ORGANIZATION_CODE=org_code SHIP_NODE=node VELOCITY_DATE=vel_dt';
CREATE TABLE IF NOT EXISTS yfs_capacity_availability (
    node_key text, capacity_organization_code text, resource_pool_id text, available_date timestamp, start_time text,
    end_time text, capacity_availability_key text, resource_pool_key text, item_group_code text, capacity_uom text,
    delivery_method text, purpose text, available_capacity double, total_standard_capacity double,
    total_supplement_capacity double, additional_standard_capacity1 double, additional_standard_capacity2 double,
    additional_supplement_capacity1 double, additional_supplement_capacity2 double,
    PRIMARY KEY ((node_key, capacity_organization_code, resource_pool_id), available_date, start_time, end_time)
);
