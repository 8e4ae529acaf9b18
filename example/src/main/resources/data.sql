INSERT INTO item (name, tenant_id) VALUES ('apple', 1), ('pear', 1), ('plum', 2), ('kiwi', 3);
