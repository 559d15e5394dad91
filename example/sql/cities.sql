SELECT id, name FROM cities
