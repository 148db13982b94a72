sql_conf_begin
sql_key:contact.list
is_page:N
sql_area:contract
sql_function:contacts; city only when given, active ones unless showAll, older than minAge when minAge > 0, ordered by the column sortBy names
sql_state:Y

sql_str:
select c.id, c.name, c.city, c.age, c.sign_date from contact_info c where 1 = 1
and c.city = #{city} --notnull(city)
and c.state = 'A' --null(showAll)
and c.age > #{minAge} -- ${minAge} > 0
order by ${sortBy} --notnull(sortBy)
order by c.id --null(sortBy)
sql_conf_end

sql_conf_begin
sql_key:contact.page
is_page:Y
sql_area:contract
sql_function:contacts by page, city only when given
sql_state:Y
sql_str:
select c.id, c.name, c.city, c.sign_date, row_number() over (order by c.id) rownumber from contact_info c where 1 = 1
and c.city = #{city} --notnull(city)
sql_cnt_str:
select count(*) from contact_info c where 1 = 1
and c.city = #{city} --notnull(city)
sql_conf_end

sql_conf_begin
sql_key:contact.byDataSource
is_page:N
sql_area:contract
sql_function:contacts of one city, on the logical data source CONTACT_DS
sql_state:Y
data_source:CONTACT_DS
sql_str:
select c.id, c.name, c.city from contact_info c where c.city = #{city} order by c.id
sql_conf_end
