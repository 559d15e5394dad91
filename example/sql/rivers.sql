SELECT id, name, city_id FROM rivers
