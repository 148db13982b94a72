dbconf-contact.sql
